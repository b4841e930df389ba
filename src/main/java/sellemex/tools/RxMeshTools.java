/*
 * Static helpers for a Java 3D scene, with no state beyond three axis constants. They convert
 * between primitive arrays and big-endian byte arrays, covering floats, ints, booleans packed
 * eight to a byte, UTF-8 strings and point coordinates. They also build Appearance objects for
 * several kinds of mesh and generate triangle lists for cylinders along a chosen axis. Other
 * helpers flatten a GeometryArray into one point per triangle corner and turn a triangle vertex
 * list into a pickable Shape3D. createCylinderShape feeds createCylinderCoordinates into Java 3D
 * normal generation, and getShape gives its geometry the appearance from createIOScanAppearance.
 */
package sellemex.tools;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedGeometryStripArray;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.TriangleArray;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import ralradex.tools.RxLogWriter;

/**
 * All members are static, so callers use the class name and never need an instance.
 */
public class RxMeshTools {

    /**
     * primary axis values
     */
    public static final int X = 1;
    /**
     * The cylinder builders compare their orientation argument only with X and Y; any other value,
     * including Z, 0 or a negative number, takes the Z-axis branch.
     */
    public static final int Y = 2;
    public static final int Z = 3;

    /**
     * convert byte array to float array 
     * @param buffer
     * @return float array
     * @throws IOException 
     */
    public static float[] convertByteToFloatArray( byte[] buffer ) throws IOException {
        // Integer division drops any trailing 1 to 3 bytes, so a 10-byte buffer gives 2 floats and
        // ignores bytes 8 and 9.
        float[] dst = new float[buffer.length/4];
        // ByteBuffer reads big-endian by default, which matches DataOutputStream.writeFloat in
        // convertFloatToByteArray, so the two methods round-trip.
        java.nio.ByteBuffer.wrap( buffer ).asFloatBuffer().get(dst);
        return dst;
    }

    /**
     * convert string to byte array
     * @param valueString String
     * @return byte array
     * @throws IOException 
     */
    public static byte[] convertStringToByteArray(String valueString) throws IOException {
        // A null string throws NullPointerException; any other string, including an empty one, is
        // encoded as UTF-8.
        byte[] b = valueString.getBytes(StandardCharsets.UTF_8);
        return b;
    }
    
    /**
     * convert boolean array to byte array
     * @param booleans boolean
     * @param padValue boolean
     * @return byte array
     */
    public static byte[] convertBooleanArrayToBytes(boolean[] booleans, boolean padValue) {

        // Pad the boolean array so it is a multiple of 8
        boolean[] paddedBooleans;
        // Pads the input to a whole number of bytes: 10 booleans give remainder 2, padAmount 6 and
        // 16 padded values, so the result has 2 bytes.
        int remainder = booleans.length % 8;
        if (remainder == 0) {
            // When the length is already a multiple of 8 the caller's array is used directly
            // without a copy; it is only read below, so it is left unchanged. An empty array gives
            // an empty result.
            paddedBooleans = booleans;
        } else {
            int padAmount = (8 - remainder);
            paddedBooleans = Arrays.copyOf(booleans, booleans.length + padAmount);
            for (int i = booleans.length; i < paddedBooleans.length; i++) {
                paddedBooleans[i] = padValue;
            }
        }

        // Prepare result byte array
        byte[] result = new byte[paddedBooleans.length / 8];
        // Each output byte packs the eight booleans at positions i*8 to i*8+7.
        for (int i = 0; i < result.length; i++) {

            int index = i * 8;
            // The first boolean of each group becomes the most significant bit. For example, true
            // followed by six false values and a true gives 128 + 1 = 129, and the byte cast
            // stores this as -127.
            byte b =   (byte) ((paddedBooleans[index+0] ? (1 << 7) : 0) + //bit positions denoted below are of the high order (leftmost) byte
                       (paddedBooleans[index+1] ? (1 << 6) : 0) +
                       (paddedBooleans[index+2] ? (1 << 5) : 0) +
                       (paddedBooleans[index+3] ? (1 << 4) : 0) +
                       (paddedBooleans[index+4] ? (1 << 3) : 0) +
                       (paddedBooleans[index+5] ? (1 << 2) : 0) +
                       (paddedBooleans[index+6] ? (1 << 1) : 0) +
                       (paddedBooleans[index+7] ? (1 << 0) : 0));
            result[i] = b;
        }

        return result;
    }
    
    /**
     * convert byte array to boolean array
     * @param bytes byte
     * @return boolean array
     */
    public static boolean[] convertByteArrayToBooleans(byte[] bytes)
    {
        // The output length is always 8 times the byte count, so padding added by
        // convertBooleanArrayToBytes comes back as extra trailing values; the caller must know the
        // original length to trim them.
        boolean[] bools = new boolean[bytes.length * 8];
        // -128 is the byte form of the top bit 0x80. The & promotes both operands to int with sign
        // extension, and a byte's upper int bits are set only when its top bit is set, so the
        // nonzero test still checks just bit 7.
        byte[] pos = { -128, 64, 32, 16, 8, 4, 2, 1 };
        for (int i = 0; i < bytes.length; i++)
        {
            int j = i * 8;
            for (int k = 0; k < 8; k++)
                bools[j++] = (bytes[i] & pos[k]) != 0;
        }
        return bools;
    }
    
    /**
     * convert float array to byte array
     * @param valueFloat float
     * @return byte array
     * @throws IOException 
     */
    public static byte[] convertFloatToByteArray(float[] valueFloat) throws IOException {
        // DataOutputStream keeps no buffer of its own and writes each float as 4 big-endian bytes
        // straight into bas, so the result has 4 bytes per input float when toByteArray is read.
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        DataOutputStream ds = new DataOutputStream(bas);

        for (float f : valueFloat)
        {
            ds.writeFloat(f);
        }
        byte[] bytes = bas.toByteArray();
        return bytes;
    }
    
    /**
     * convert byte array to int array
     * @param buffer
     * @return int array
     * @throws IOException 
     */
    public static int[] convertByteToIntArray( byte[] buffer ) throws IOException {
        // Same layout as convertByteToFloatArray: big-endian, 4 bytes per int, with any trailing
        // partial group ignored.
        int[] dst = new int[buffer.length/4];
        java.nio.ByteBuffer.wrap( buffer ).asIntBuffer().get(dst);
        return dst;
    }
    
    /**
     * convert integer array to byte array
     * @param valueInt
     * @return byte array
     * @throws IOException 
     */
    public static byte[] convertIntToByteArray(int[] valueInt) throws IOException {
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        DataOutputStream ds = new DataOutputStream(bas);
        // Each int is boxed to Integer for the loop and unboxed again for writeInt, giving 4
        // big-endian bytes per value, the inverse of convertByteToIntArray.
        for (Integer i : valueInt) {
            ds.writeInt(i);
        }
        byte[] bytes = bas.toByteArray();
        return bytes;
    }
        
    /**
     * converts out Point3f vertices to float array for serilization
     * @param vertices Point3f
     * vertix coordinates
     * @return array of floats
     */
    public static float[] convertPoint3fToFloatArray(Point3f [] vertices)
    {
        // A null input returns null instead of an empty array; a null element inside the array
        // throws NullPointerException.
        float [] verticesf = null;
        if(vertices!=null)
        {
            // Coordinates are interleaved x, y, z, so two points give the six floats x0, y0, z0,
            // x1, y1, z1.
            verticesf = new float[vertices.length*3];
            int fIndex = 0;
            for(int i=0;i<vertices.length;i++)
            {
                verticesf[fIndex] = vertices[i].x;
                verticesf[fIndex+1] = vertices[i].y;
                verticesf[fIndex+2] = vertices[i].z;
                fIndex+=3;
            }
        }
        return verticesf;
    }

    /**
     * converts out Point3f vertices to byte array for serilization
     * @param vertices Point3f
     * vertices
     * @return array of byte
     * @throws Exception 
     */
    public static byte[] convertPoint3fToByteArray(Point3f [] vertices) throws Exception
    {
        byte [] byteArray = null;
        // A null input passes through as a null result; otherwise each point becomes 12 bytes,
        // which are three big-endian floats.
        float [] verticesf = RxMeshTools.convertPoint3fToFloatArray(vertices);
        if(verticesf!=null)
        {
            byteArray = RxMeshTools.convertFloatToByteArray(verticesf);
        }
        return byteArray;
    }

    /**
     * check a matrix object is identity
     * @param mat matrix object
     * @return true/false
     */
    public static boolean isIdentityMatrix(Matrix4d mat)
    {
        // Matrix4d.equals compares all 16 elements exactly with no tolerance, so a matrix that
        // differs from identity only by rounding (for example 1e-16 in one cell) returns false. A
        // null matrix also returns false.
        Matrix4d identityMatrix = new Matrix4d();
        identityMatrix.setIdentity();
        if(mat!=null)
        {
            if(identityMatrix.equals(mat))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Create appearance object for mesh of implant object in 3d scene
     * @param color Color
     * to 3d shape
     * @param transparency boolean
     * @return appearance object for implant object
     */
    public static Appearance createImplantAppearance(Color color,boolean transparency) {
        // Ambient and diffuse both take the given colour, while the specular highlight is always
        // white.
        Color3f ambientColor = new Color3f(color);
        Color3f diffuseColor =  new Color3f(color);
        Color3f specularColor = new Color3f( Color.WHITE );
        Appearance appear = new Appearance();
        Material material = new Material();
        material.setAmbientColor( ambientColor );
        material.setDiffuseColor( diffuseColor );
        material.setSpecularColor( specularColor );
        // Higher shininess gives a smaller, sharper highlight; this appearance uses 20, the IO
        // scan appearance uses 5.
        material.setShininess( 20 );
        // Java 3D capability bits must be set before the object becomes live or compiled; these
        // two let the material colours be read and changed afterwards.
        material.setCapability(Material.ALLOW_COMPONENT_READ);
        material.setCapability(Material.ALLOW_COMPONENT_WRITE);
        appear.setMaterial( material );
        PolygonAttributes polygonAtt = new PolygonAttributes();
        // With no culling both sides of each triangle are drawn. Flipping back-face normals lights
        // the inside faces as if their normals pointed toward the viewer, so they are shaded
        // instead of appearing dark.
        polygonAtt.setCullFace(PolygonAttributes.CULL_NONE);
        polygonAtt.setBackFaceNormalFlip(true);
        appear.setPolygonAttributes(polygonAtt);
        if(transparency)
        {
            TransparencyAttributes ta = new TransparencyAttributes();
            // Screen-door mode draws about half of the pixels of the surface instead of blending
            // them. The capability bits let the mode, blend function and transparency value be
            // changed once the scene is live.
            ta.setTransparency(0.5f);
            ta.setCapability(TransparencyAttributes.ALLOW_MODE_WRITE);
            ta.setCapability(TransparencyAttributes.ALLOW_BLEND_FUNCTION_WRITE);
            ta.setTransparencyMode(TransparencyAttributes.SCREEN_DOOR);
            ta.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
            appear.setTransparencyAttributes(ta);        
        }
        return appear;
    }

    /**
     * Create appearance object for mesh of model object in 3d scene
     * @param color Color
     * to 3d shape
     * @return appearance object for model object
     */
    public static Appearance createIOScanAppearance(Color color) {
        Color3f ambientColor = new Color3f(color);
        Color3f diffuseColor =  new Color3f(color);
        Color3f specularColor = new Color3f( Color.WHITE );
        Appearance appear = new Appearance();
        Material material = new Material();
        material.setAmbientColor( ambientColor );
        material.setDiffuseColor( diffuseColor );
        material.setSpecularColor( specularColor );
        // The low shininess spreads the white highlight widely over the surface.
        material.setShininess( 5 );
        material.setCapability(Material.ALLOW_COMPONENT_READ);
        material.setCapability(Material.ALLOW_COMPONENT_WRITE);
        appear.setMaterial( material );
        PolygonAttributes po = new PolygonAttributes();
        po.setBackFaceNormalFlip(true);
        po.setCullFace(PolygonAttributes.CULL_NONE);
        appear.setPolygonAttributes(po);
        RxLogWriter.LOG.debug("RxMeshTools:createIOScanAppearance:back normals true!!:"+color);
        return appear;
    }

    /**
     * Create appearance object for mesh of jaw object in 3d scene
     * @param color Color
     * to 3d shape
     * @return appearance object for jaw object
     */
    public static Appearance createJawAppearance(Color color) {
        Color3f ambientColor = new Color3f(color);
        Color3f diffuseColor =  new Color3f(color);
        Color3f specularColor = new Color3f( Color.WHITE );
        Appearance appear = new Appearance();
        Material material = new Material();
        material.setAmbientColor( ambientColor );
        material.setDiffuseColor( diffuseColor );
        material.setSpecularColor( specularColor );
        material.setShininess( 20 );
        material.setCapability(Material.ALLOW_COMPONENT_READ);
        material.setCapability(Material.ALLOW_COMPONENT_WRITE);
        appear.setMaterial( material );
        ColoringAttributes coloringAtt = new ColoringAttributes();
        // NICEST lets the renderer use its best available shading quality.
        coloringAtt.setShadeModel(ColoringAttributes.NICEST);
        appear.setColoringAttributes(coloringAtt);
        RenderingAttributes ra = new RenderingAttributes();
        // Vertex colours in the geometry are ignored, so the material colour alone decides how the
        // jaw looks, even when the geometry carries per-vertex colours such as those getShape can
        // add.
        ra.setIgnoreVertexColors(true);
        appear.setRenderingAttributes(ra);
        PolygonAttributes polygonAtt = new PolygonAttributes();
        polygonAtt.setCullFace(PolygonAttributes.CULL_NONE);
        polygonAtt.setBackFaceNormalFlip(true);
        polygonAtt.setPolygonMode(PolygonAttributes.POLYGON_FILL);
        appear.setPolygonAttributes(polygonAtt);
        return appear;
    }

    /**
     * get the shape of cylinder form array of coordinates of a cylinder
     * @param topCentre Point3f
     * @param botCentre Point3f
     * @param radius_mm float
     * @param cylinderOrientation int
     * @return shape of cylinder
     */
    public static Shape3D createCylinderShape(Point3f topCentre, Point3f botCentre, float radius_mm, int cylinderOrientation)
    {
        GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
        
        // The 16-segment builder returns 192 points. TRIANGLE_ARRAY reads them three at a time,
        // giving 64 triangles.
        Point3f[] m_Coords = createCylinderCoordinates(topCentre, botCentre, radius_mm, cylinderOrientation);
        
        gi.setCoordinates(m_Coords);
        // Normals are generated from the triangle geometry before the GeometryArray is built, so
        // the shape can be lit.
        NormalGenerator ng = new NormalGenerator();
        ng.generateNormals(gi);
        GeometryArray result = gi.getGeometryArray();
        return new Shape3D(result);
    }
    
    /**
     * get Point3f array of dense cylinder coordinates
     * @param topCentre Point3f
     * @param botCentre Point3f
     * @param radius_mm float
     * @param cylinderOrientation int
     * @return Point3f array of cylinder coordinates
     */
    public static Point3f[] createCylinderCoordinatesDence(Point3f topCentre, Point3f botCentre, float radius_mm, int cylinderOrientation)
    {
        // Uses 32 segments around the rim; the X and Z branches fill exactly 12 points per
        // segment, 384 in all, which sizes m_Coords.
        int segments = 32;
        Point3f topEdge [] = new Point3f[segments+1];
        Point3f botEdge [] = new Point3f[segments+1];
        Point3f m_Coords[] = new Point3f[12*segments];
        GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
        // In this branch both rims circle the line y = 0, z = 0. The top rim sits at x =
        // topCentre.x and the bottom rim at x = 0, while the caps use the caller's centre points
        // directly.
        if(cylinderOrientation==X)
        {
            for(int x=0;x<segments;x++)
            {
                // Point x is at angle 2πx/segments. For example, x = 8 with 32 segments gives π/2,
                // so y = radius and z = 0.
                topEdge[x] = new Point3f(topCentre.x,(float)(radius_mm*Math.sin(2*x*Math.PI/segments)),(float)(radius_mm*Math.cos(2*x*Math.PI/segments)));
                botEdge[x] = new Point3f(0f,(float)(radius_mm*Math.sin(2*x*Math.PI/segments)),(float)(radius_mm*Math.cos(2*x*Math.PI/segments)));
            }
            // Index segments repeats the first rim point, so topEdge[x+1] on the last segment
            // wraps back to the start and closes the ring.
            topEdge[segments] = topEdge[0];
            botEdge[segments] = botEdge[0];
            int n =0;
            // Each segment emits 12 points: a top-cap triangle, a bottom-cap triangle listed in
            // the opposite order so the two caps face opposite ways, and two side triangles.
            for(int x=0;x<segments;x++) {
                m_Coords[n++]=topCentre;
                m_Coords[n++]=topEdge[x+1];
                m_Coords[n++]=topEdge[x];

                m_Coords[n++]=botCentre;
                m_Coords[n++]=botEdge[x];
                m_Coords[n++]=botEdge[x+1];

                // side wall, two triangles per segment
                m_Coords[n++]=topEdge[x+1];
                // The two side triangles share the diagonal from topEdge[x] to botEdge[x+1], which
                // together cover the quad between the rims.
                m_Coords[n++]=topEdge[x];
                m_Coords[n++]=botEdge[x+1];
                m_Coords[n++]=botEdge[x+1];
                m_Coords[n++]=topEdge[x];
                m_Coords[n++]=botEdge[x];
            }
        }
        else if(cylinderOrientation==Y)
        {
            for(int x=0;x<segments;x++)
            {
                topEdge[x] = new Point3f((float)(radius_mm*Math.sin(2*x*Math.PI/segments)),topCentre.y,(float)(radius_mm*Math.cos(2*x*Math.PI/segments)));
                botEdge[x] = new Point3f((float)(radius_mm*Math.sin(2*x*Math.PI/segments)),botCentre.y,(float)(radius_mm*Math.cos(2*x*Math.PI/segments)));
            }
            topEdge[segments] = topEdge[0];
            botEdge[segments] = botEdge[0];
            int n =0;

            // A list is used here because this branch emits more than 12 points per segment. It
            // has 6 cap points per segment (192) plus 32 rings of 32 segments at 6 points each
            // (6144), 6336 in all.
            LinkedList<Point3f> coords = new LinkedList<Point3f>();
            for(int x=0;x<segments;x++) {
        //for upper level
                coords.add(topEdge[x+1]);
                coords.add(topCentre);
                coords.add(topEdge[x]);

        //for lower level
                coords.add(botEdge[x]);
                coords.add(botCentre);
                coords.add(botEdge[x+1]);
            }
        // side wall, built in rings of equal height along the y axis
        float len = topCentre.y - botCentre.y;
        // With topCentre.y = 10 and botCentre.y = 2, len is 8 and step is 0.25. Ring s spans y
        // from 2 + 0.25(s-1) to 2 + 0.25s, so the last ring ends at 10.
        float step = len/segments;
        // The float counter takes the exact whole values 1 to 32, so the loop always runs 32
        // times.
        for (float s = 1.0f; s <= segments; s+=1.0f){
            for(int x=0;x<segments;x++) {
                Point3f stepper1 = new Point3f();
                Point3f stepper2 = new Point3f();
                Point3f stepper3 = new Point3f();
                Point3f stepper4 = new Point3f();
                stepper1.x = botEdge[x].x;
                stepper1.y = botEdge[x].y + step*s;
                stepper1.z = botEdge[x].z;

                stepper2.x = botEdge[x+1].x;
                stepper2.y = botEdge[x+1].y + step*s;
                stepper2.z = botEdge[x+1].z;

                stepper3.x = botEdge[x].x;
                stepper3.y = botEdge[x].y + step*(s-1.0f);
                stepper3.z = botEdge[x].z;

                stepper4.x = botEdge[x+1].x;
                stepper4.y = botEdge[x+1].y + step*(s-1.0f);
                stepper4.z = botEdge[x+1].z;

                coords.add(stepper2);        //botedge+1 needs to be first
                coords.add(stepper1);   //then botedge x
                coords.add(stepper4);
                coords.add(stepper4);
                coords.add(stepper1);
                coords.add(stepper3);
            }
        }
        // The list holds 6336 points but m_Coords has only 384 slots, so toArray allocates and
        // returns a new array of exactly the list's size.
        m_Coords = coords.toArray(m_Coords);
        }
        else     // in particular, orientation == Z
        {
            // This branch puts the cosine in x and the sine in y, so angle 0 lies on the +x axis.
            // The X and Y branches put the sine in the first rim coordinate instead.
            for(int x=0;x<segments;x++)
            {
                topEdge[x] = new Point3f((float)(radius_mm*Math.cos(2*x*Math.PI/segments)),(float)(radius_mm*Math.sin(2*x*Math.PI/segments)),topCentre.z);
                botEdge[x] = new Point3f((float)(radius_mm*Math.cos(2*x*Math.PI/segments)),(float)(radius_mm*Math.sin(2*x*Math.PI/segments)),0f);
            }
            topEdge[segments] = topEdge[0];
            botEdge[segments] = botEdge[0];
            int n =0;
            for(int x=0;x<segments;x++) {
                m_Coords[n++]=topEdge[x];
                m_Coords[n++]=topEdge[x+1];
                m_Coords[n++]=topCentre;
                m_Coords[n++]=botEdge[x];
                m_Coords[n++]=botEdge[x+1];
                m_Coords[n++]=botCentre;
                // side wall, two triangles per segment
                m_Coords[n++]=topEdge[x+1];
                m_Coords[n++]=topEdge[x];
                m_Coords[n++]=botEdge[x+1];
                m_Coords[n++]=botEdge[x+1];
                m_Coords[n++]=topEdge[x];
                m_Coords[n++]=botEdge[x];
            }
        }
        // Returns 384 points for the X and Z branches and 6336 for Y. Many entries are the same
        // Point3f object, so changing one point moves every triangle that uses it.
        return m_Coords;
    }
    
    /**
     * get Point3f array of cylinder coordinates
     * @param topCentre Point3f
     * @param botCentre Point3f
     * @param radius_mm float
     * @param cylinderOrientation int
     * @return Point3f array of cylinder coordinates
     */
    public static Point3f[] createCylinderCoordinates(Point3f topCentre, Point3f botCentre, float radius_mm, int cylinderOrientation)
    {
        // Uses 16 segments: 12 points each makes 192 points, or 64 triangles.
        int segments = 16;
        Point3f topEdge [] = new Point3f[segments+1];
        Point3f botEdge [] = new Point3f[segments+1];
        Point3f m_Coords[] = new Point3f[12*segments];
         
        float xDist, yDist, zDist;
        Point3f top;
        Point3f bottom;
        
        // translation moving the cylinder onto the bottom centre
        Matrix4d matrix = new Matrix4d();
        // The rims are built around the origin along the chosen axis, then this translation moves
        // them so the bottom centre lands on botCentre. For example, with botCentre (1,2,3), the
        // Y-axis rim point (0,0,r) becomes (1,2,3+r).
        matrix.setIdentity();
        matrix.setTranslation(new Vector3d(botCentre));
        if(cylinderOrientation==X)
        {
            // Only the axis distance of topCentre is used in this branch; a negative value puts
            // the top rim on the negative side of botCentre.
            xDist = topCentre.x-botCentre.x;

            bottom = new Point3f();
            top = new Point3f(xDist,0.0f,0.0f);

            for(int x=0;x<segments;x++)
            {
                topEdge[x] = new Point3f(xDist,(float)(radius_mm*Math.sin(2*x*Math.PI/segments)),(float)(radius_mm*Math.cos(2*x*Math.PI/segments)));
                botEdge[x] = new Point3f(0f,(float)(radius_mm*Math.sin(2*x*Math.PI/segments)),(float)(radius_mm*Math.cos(2*x*Math.PI/segments)));
                // Matrix4d.transform on a Point3f applies the translation in place to the newly
                // created point.
                matrix.transform(topEdge[x]);
                matrix.transform(botEdge[x]);
            }
            // The extra last slot repeats the first point so that x+1 wraps on the final segment.
            topEdge[segments] = topEdge[0];
            botEdge[segments] = botEdge[0];
            // The cap centres start at the origin and at the top offset, then receive the same
            // translation as the rims, so bottom becomes botCentre.
            matrix.transform(bottom);
            matrix.transform(top);
            int n =0;
            for(int x=0;x<segments;x++) {
                m_Coords[n++]=top;
                m_Coords[n++]=topEdge[x+1];
                m_Coords[n++]=topEdge[x];
                m_Coords[n++]=bottom;
                m_Coords[n++]=botEdge[x];
                m_Coords[n++]=botEdge[x+1];

                // side wall, two triangles per segment
                m_Coords[n++]=topEdge[x+1];
                m_Coords[n++]=topEdge[x];
                m_Coords[n++]=botEdge[x+1];

                m_Coords[n++]=botEdge[x+1];
                m_Coords[n++]=topEdge[x];
                m_Coords[n++]=botEdge[x];
            }
        }
        else if(cylinderOrientation==Y)
        {
            // The rim height is topCentre.y minus botCentre.y, so only the y parts of the two
            // centres set the length.
            yDist = topCentre.y-botCentre.y;

            bottom = new Point3f();
            top = new Point3f(0f,yDist,0f);

            for(int x=0;x<segments;x++)
            {
                topEdge[x] = new Point3f((float)(radius_mm*Math.sin(2*x*Math.PI/segments)),yDist,(float)(radius_mm*Math.cos(2*x*Math.PI/segments)));
                botEdge[x] = new Point3f((float)(radius_mm*Math.sin(2*x*Math.PI/segments)),0f,(float)(radius_mm*Math.cos(2*x*Math.PI/segments)));
                matrix.transform(topEdge[x]);
                matrix.transform(botEdge[x]);
            }
            topEdge[segments] = topEdge[0];
            botEdge[segments] = botEdge[0];
            int n =0;
            for(int x=0;x<segments;x++) {
                m_Coords[n++]=topEdge[x+1];
                // The caps here use the caller's topCentre and botCentre objects themselves, so
                // the returned array shares those references with the caller.
                m_Coords[n++]=topCentre;
                m_Coords[n++]=topEdge[x];
                m_Coords[n++]=botEdge[x];
                m_Coords[n++]=botCentre;
                m_Coords[n++]=botEdge[x+1];
                
                // side wall, two triangles per segment
                m_Coords[n++]=topEdge[x+1];
                m_Coords[n++]=topEdge[x];
                m_Coords[n++]=botEdge[x+1];

                m_Coords[n++]=botEdge[x+1];
                m_Coords[n++]=topEdge[x];
                m_Coords[n++]=botEdge[x];
            }
        }
        else // in particular, orientation == 3
        {
            // The Z branch uses the same translation as the X branch, with the rims in the x-y
            // plane and the cosine in x.
            zDist = topCentre.z-botCentre.z;

            bottom = new Point3f();
            top = new Point3f(0f,0f,zDist);

            for(int x=0;x<segments;x++)
            {
                // The top rim is placed at zDist before translation, so after the translation it
                // sits at botCentre.z + zDist, which equals topCentre.z.
                topEdge[x] = new Point3f((float)(radius_mm*Math.cos(2*x*Math.PI/segments)),(float)(radius_mm*Math.sin(2*x*Math.PI/segments)),zDist);
                botEdge[x] = new Point3f((float)(radius_mm*Math.cos(2*x*Math.PI/segments)),(float)(radius_mm*Math.sin(2*x*Math.PI/segments)),0f);
                matrix.transform(topEdge[x]);
                matrix.transform(botEdge[x]);
            }
            topEdge[segments] = topEdge[0];
            botEdge[segments] = botEdge[0];
            matrix.transform(bottom);
            matrix.transform(top);
            int n =0;
            for(int x=0;x<segments;x++) {
                m_Coords[n++]=topEdge[x];
                m_Coords[n++]=topEdge[x+1];
                m_Coords[n++]=top;
                m_Coords[n++]=botEdge[x];
                m_Coords[n++]=botEdge[x+1];
                m_Coords[n++]=bottom;
                // side wall, two triangles per segment
                m_Coords[n++]=topEdge[x+1];
                m_Coords[n++]=topEdge[x];
                m_Coords[n++]=botEdge[x+1];
                m_Coords[n++]=botEdge[x+1];
                m_Coords[n++]=topEdge[x];
                m_Coords[n++]=botEdge[x];
            }
        }
        // Rim and centre points are shared between adjacent triangles instead of copied, so the
        // 192 entries refer to far fewer distinct objects.
        return m_Coords;
    }
    
    /**
     * Reads point3f array from geometryarray
     * @param g GeometryArray
     * @return Point3f[]
     */
    public static Point3f [] getCoordinateArray(GeometryArray g)
    {
        // The result has one point per triangle corner, with indexed and strip geometry expanded.
        // Geometry types not handled below give an empty array.
        Point3f [] coords3f = null;
        int i = 0;
        // For a plain TriangleArray the vertex count already equals the number of triangle
        // corners.
        if (g instanceof TriangleArray) {
            i = g.getVertexCount();
        }
        if (g instanceof IndexedGeometryArray) {
            i = ((IndexedGeometryArray) g).getIndexCount();
            if (g instanceof IndexedGeometryStripArray) {
                // A strip of n indices makes n-2 triangles, 3(n-2) corners, so three times the
                // index count is an upper bound. For example, one strip of 5 indices fills 9 of 15
                // slots, and the last 6 stay at (0,0,0).
                i *= 3;
            }
        }
        long allocs = System.nanoTime();
        // Points are created in advance because getCoordinates copies values into existing Point3f
        // objects rather than creating them.
        coords3f = new Point3f[i];
        for (int j=0;j<i;j++)
        {
            coords3f[j] = new Point3f();
        }
        RxLogWriter.LOG.debug("PlanController:generateSTLPath:alloc time:"+((float)((System.nanoTime()-allocs)/1E06)));
        if (g instanceof TriangleArray) {
            g.getCoordinates(0, coords3f);
        }
        if (g instanceof IndexedGeometryArray) {
            // tcoords holds the stored vertices; the index arrays below refer to them by position.
            int coordslen = g.getVertexCount();
            Point3f[] tcoords = new Point3f[coordslen];
            for (int j = 0; j < tcoords.length; j++) {
                tcoords[j] = new Point3f();
            }
            // Java 3D does not allow the getCoordinates accessors on geometry stored by reference,
            // so the backing array is read directly as x, y, z triples.
            if ((g.getVertexFormat() & GeometryArray.BY_REFERENCE) > 0) {
                float[] ref = g.getCoordRefFloat();
                if (ref != null) {
                    for (int j = 0; j < tcoords.length; j++) {
                        tcoords[j].x = ref[j * 3 + 0];
                        tcoords[j].y = ref[j * 3 + 1];
                        tcoords[j].z = ref[j * 3 + 2];
                    }
                } else {
                    // When neither a float nor a double reference array is set, tcoords stays all
                    // zeros.
                    double[] refd = g.getCoordRefDouble();
                    if (refd != null) {
                        for (int j = 0; j < tcoords.length; j++) {
                            tcoords[j].x = (float) refd[j * 3 + 0];
                            tcoords[j].y = (float) refd[j * 3 + 1];
                            tcoords[j].z = (float) refd[j * 3 + 2];
                        }
                    }
                }
            } else {
                g.getCoordinates(0, tcoords);
            }
            if (g instanceof IndexedGeometryStripArray) {
                // i was tripled above, so i / 3 gets back the actual index count.
                int[] indices = new int[(i / 3)];
                ((IndexedGeometryArray) g).getCoordinateIndices(0, indices);
                int strips = ((IndexedGeometryStripArray) g).getNumStrips();
                int[] stripcounts = new int[strips];
                ((IndexedGeometryStripArray) g).getStripIndexCounts(stripcounts);
                int indic = 0;
                int index;
                int curstrip = 0;
                // curstripcount starts as the number of triangles in the first strip. Each index
                // from the third one on closes a triangle with the two indices before it, and
                // these are written as icc, icc-1, icc-2.
                int curstripcount = stripcounts[curstrip];
                curstripcount -= 2;
                for (int icc = 2; icc < indices.length; icc++) {
                    index = indices[icc];
                    coords3f[indic].x = tcoords[index].x;
                    coords3f[indic].y = tcoords[index].y;
                    coords3f[indic].z = tcoords[index].z;
                    indic++;
                    index = indices[icc - 1];
                    coords3f[indic].x = tcoords[index].x;
                    coords3f[indic].y = tcoords[index].y;
                    coords3f[indic].z = tcoords[index].z;
                    indic++;
                    index = indices[icc - 2];
                    coords3f[indic].x = tcoords[index].x;
                    coords3f[indic].y = tcoords[index].y;
                    coords3f[indic].z = tcoords[index].z;
                    indic++;

                    curstripcount--;
                    if (curstripcount == 0) {
                        if (curstrip < strips - 1) {
                            curstrip++;
                            curstripcount = stripcounts[curstrip];
                            curstripcount -= 2;
                            // Skips the first two indices of the next strip, which cannot close a
                            // triangle alone. For strips {4,3} over indices 0 to 6, triangles end
                            // at 2 and 3, then icc jumps to 5 and the loop increment moves it to
                            // 6, giving (6,5,4).
                            icc += 2;
                        }
                    }
                }
            } else {
                // Without strips, each index becomes one output point in the order of the index
                // list, so an indexed triangle array gives consecutive triples.
                int[] indices = new int[i];
                ((IndexedGeometryArray) g).getCoordinateIndices(0, indices);
                int indic = 0;
                int index;
                for (int icc :indices) {
                    index = icc;
                    coords3f[indic].x = tcoords[index].x;
                    coords3f[indic].y = tcoords[index].y;
                    coords3f[indic].z = tcoords[index].z;
                    indic++;
                }
            }
        }
        return coords3f;
    }
    
    /**
     * get deep copy of array of vertices with trsnforamtion matrix 
     * @param conversion Matrix4d
     * @param vertices Point3d[]
     * @return Point3d[]
     */
    public static Point3d[] getConvertedCopyOfVertices(Matrix4d conversion, Point3d[] vertices)
    {
        // Each input point is copied into a new Point3d before it is transformed, so the caller's
        // array is left unchanged. A null array or element throws NullPointerException.
        Point3d[] copy = new Point3d[vertices.length];
        Point3d np;
        for (int i = 0; i <vertices.length;i++)
        {
            // Matrix4d.transform on a Point3d applies the full affine transform, translation
            // included.
            np= new Point3d(vertices[i]);
            conversion.transform(np);
            copy[i]= np;
        }
        return copy;
    }

    /**
     *  * get Shape with vertices, triangles and color
     * @param vertices
     * @param color Color
     * @return Shape3D
     */
    public static Shape3D getShape(Point3d[] vertices, Color color)
    {
        // Builds a shape without per-vertex colours; only the appearance carries the colour.
        return getShape(vertices, color, false);
    }

    /**
     *  * get Shape with vertices, triangles and color
     * @param vertices
     * @param color Color
     * @param vertex_colors
     * @return Shape3D
     */
    public static Shape3D getShape(Point3d[] vertices, Color color, boolean vertex_colors)
    {
        // Passing null for the colour array means that, when vertex_colors is true, every vertex
        // gets the single given colour.
        return getShape(vertices, color, null, vertex_colors);
    }

    /**
     * get shape with points array, triangles array
     * @param vertices Point3d[]
     * @param color Color
     * @param colors float[]
     * @param vertex_colors boolean
     * @return Shape3D
     */
    public static Shape3D getShape(Point3d[] vertices, Color color, float[] colors, boolean vertex_colors)
    {
        // TriangleArray requires a vertex count that is a multiple of 3 and at least 3; other
        // lengths throw IllegalArgumentException.
        TriangleArray myTris = new TriangleArray(vertices.length,GeometryArray.COORDINATES);
        myTris.setCoordinates(0, vertices);
        GeometryInfo gi = new GeometryInfo(myTris);
        // indexify merges identical coordinates into shared indexed vertices and compact removes
        // unused ones, which lets normals be smoothed across adjacent triangles.
        gi.indexify();
        gi.compact();
        RxNormalGenerator.generateNormals(gi);

        if (vertex_colors)
        {
            // colors must hold three floats per input vertex in input order, so vertex 5 takes
            // colors[15], colors[16] and colors[17].
            if (colors != null && colors.length > 0)
            {
                // Index i refers to the i-th colour triple in colors, so each vertex gets its own
                // colour.
                int[] color_indices = new int[vertices.length];
                // One colour index per triangle corner, matching the coordinate index count after
                // indexify.
                for (int i = 0; i < color_indices.length; i++) {
                    color_indices[i] = i;
                }

                gi.setColorIndices(color_indices);
                gi.setColors3(colors);
            } else {
                // Converts 0 to 255 components to the 0 to 1 range; for example, a component of
                // 128 becomes about 0.502.
                float[] singleColor = new float[vertices.length * 3];
                float fr = (float) color.getRed() / 255;
                float fg = (float) color.getGreen() / 255;
                float fb = (float) color.getBlue() / 255;
                for (int i = 0; i < vertices.length; i += 1) {
                    singleColor[i * 3 + 0] = fr;
                    singleColor[i * 3 + 1] = fg;
                    singleColor[i * 3 + 2] = fb;
                }
                // A new int array is all zeros, so every corner reads only the first colour
                // triple.
                int[] color_indices = new int[vertices.length];
                gi.setColorIndices(color_indices);
                gi.setColors3(singleColor);
            }
        }
        GeometryArray result = gi.getGeometryArray();

        // These capability bits must be set before the geometry becomes live so that its colours
        // can be read or changed later.
        result.setCapability( GeometryArray.ALLOW_COLOR_READ );
        result.setCapability( GeometryArray.ALLOW_COLOR_WRITE );

        Shape3D shapeSTL = new Shape3D(result);
        // The IO scan appearance gives lighting from both sides with flipped back-face normals,
        // based on the same colour.
        Appearance appearance = createIOScanAppearance(color);
        shapeSTL.setAppearance(appearance);
        shapeSTL.setCapability( Shape3D.ALLOW_APPEARANCE_OVERRIDE_READ );
        shapeSTL.setCapability( Shape3D.ALLOW_APPEARANCE_READ );
        shapeSTL.setCapability( Shape3D.ALLOW_APPEARANCE_OVERRIDE_WRITE );
        shapeSTL.setCapability( Shape3D.ALLOW_APPEARANCE_WRITE );
        shapeSTL.setCapability(Shape3D.ALLOW_GEOMETRY_READ );
        shapeSTL.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE );
        // Marked pickable, and the capabilities above allow the appearance and geometry to be read
        // and replaced after the shape is live.
        shapeSTL.setPickable( true );
        return shapeSTL;
    }
}
