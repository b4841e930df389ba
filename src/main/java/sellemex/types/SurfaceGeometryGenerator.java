/*
 * Builds triangle geometry from either a plain triangle list or a row-major height×width grid of
 * points, and keeps the coordinates, per-vertex normals, texture coordinates and index arrays for
 * the getters. List input goes through a Java 3D GeometryInfo and RxNormalGenerator. Grid input is
 * indexed two triangles per cell, skipping any triangle with a null point, and its normals are
 * averaged here. The static helpers translate triangle flags between full-grid slots and that
 * compacted order.
 */
package sellemex.types;

import com.sun.j3d.utils.geometry.GeometryInfo;

import java.util.Arrays;

import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3f;

import sellemex.tools.RxNormalGenerator;

public class SurfaceGeometryGenerator {

    private Point3f[] m_Mesh;

    private Vector3f[] m_Normals;
    private TexCoord2f[] m_Texture;

    /**
     * Three indices into m_Mesh per triangle; the grid constructor sizes it for every cell, so
     * entries after the last kept triangle stay 0.
     */
    private int[] m_AllIndices;     
    private int[] m_AllNormalIndices;           
    /**
     * Separate copies, so writing through getIndices or getNormalIndices leaves the All arrays
     * unchanged.
     */
    private int[] m_Indices;
    private int[] m_NormalIndices;
    /**
     * Stored as passed and never given to the GeometryInfo; besides getColors, it only decides
     * whether compact runs.
     */
    private float[] m_Colors;

    public SurfaceGeometryGenerator(Point3f[] mesh, TexCoord2f[] texCoords, 
            float[] colors) {        
        initWithMesh(mesh, texCoords, colors);
    }

    public SurfaceGeometryGenerator(Point3f[] mesh) {
        initWithMesh(mesh, null, null);
    }

    private void initWithMesh(Point3f[] mesh, TexCoord2f[] texCoords, float[] colors) {

        if(texCoords!=null) {
            // Holds the same TexCoord2f objects in a new array, so later swaps in the caller's
            // array do not reach m_Texture.
            m_Texture= new TexCoord2f[texCoords.length];            
            System.arraycopy(texCoords, 0, m_Texture, 0, texCoords.length);            
        }
        
        m_Colors = colors;
                              
        GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
        gi.setCoordinates(mesh);                
                        
        boolean indicesSet = false;

        if(texCoords!=null) {            
            gi.setTextureCoordinateParams(1, 2);
            gi.setTextureCoordinates(0, m_Texture);                            
            if((mesh.length / 3)*3 == mesh.length) {  // Vertex count is a multiple of three: use sequential indices
                int tris = mesh.length / 3;
                // Identity indices keep every input vertex unmerged: 6 points give indices 0..5,
                // which make two triangles.
                int[] indices = new int[tris*3];
                for(int i=0; i<indices.length; i++)
                    indices[i] = i;
                
                gi.setCoordinateIndices(indices);
                indicesSet = true;
            }
        }
                        
        // Otherwise indexify turns the plain list into indexed form, merging duplicate vertices.
        if(indicesSet == false)            
            gi.indexify();
        
        // compact drops coordinates that no index uses, which can renumber them; it only runs when
        // there are neither texture coordinates nor colors.
        if(texCoords == null && colors == null)
            gi.compact();
        RxNormalGenerator.generateNormals(gi);
                
        m_AllIndices = gi.getCoordinateIndices();
        m_AllNormalIndices = gi.getNormalIndices();
        m_Mesh = gi.getCoordinates();
        m_Normals = gi.getNormals();
        
        gi.reset(GeometryInfo.TRIANGLE_ARRAY);
        gi = null;        
        
        m_Indices = new int[m_AllIndices.length];
        m_NormalIndices = new int[m_AllIndices.length];
        System.arraycopy(m_AllIndices, 0, m_Indices, 0, m_AllIndices.length); 
        // Copies m_AllIndices.length entries, so the normal indices must be at least that long.
        System.arraycopy(m_AllNormalIndices, 0, m_NormalIndices, 0, m_AllIndices.length); 
        
    }

    /**
     * mesh holds height rows of width points, with (row, col) at row*width+col and null marking a
     * hole; width 3 and height 2 give 2 cells, up to 4 triangles and 12 indices.
     */
    public SurfaceGeometryGenerator(Point3f[] mesh, int height, int width) {

        Point3f nullPoint = new Point3f();
        
        m_Mesh = new Point3f[mesh.length];
        for (int i = 0; i < mesh.length; i++) {
            // Holes share one zero point so m_Mesh has no nulls; addIndex still checks the
            // original mesh, so no triangle uses them.
            if(mesh[i] == null)
                m_Mesh[i] = nullPoint;
            else
                m_Mesh[i] = new Point3f(mesh[i]);
        }
                
        m_AllIndices = new int[6 * (height - 1) * (width - 1)];
        m_Indices = new int[6 * (height - 1) * (width - 1)];

        int indexCounter = 0;
        for (int i = 0; i < height - 1; i++) {
            for (int j = 0; j < width - 1; j++) {
                // Cell (i, j) splits along its top-right to bottom-left diagonal: top-right,
                // top-left, bottom-left, then bottom-right, top-right, bottom-left. With width 4,
                // cell (0,0) gives 1,0,4 and 5,1,4.
                indexCounter = addIndex(indexCounter, m_AllIndices, mesh, 
                        i * width + (j + 1), i * width + j, (i + 1) * width + j);
                indexCounter = addIndex(indexCounter, m_AllIndices, mesh, 
                        (i + 1) * width + (j + 1), i * width + (j + 1), (i + 1) * width + j);
            }
        }
        
        m_Indices = new int[m_AllIndices.length];
        System.arraycopy(m_AllIndices, 0, m_Indices, 0, m_AllIndices.length);
        
        //First create empty Vectors
        m_Normals = new Vector3f[m_Mesh.length];
        for(int i = 0; i < m_Mesh.length; i++)
            m_Normals[i] = new Vector3f();

        // Reads only the kept triangles, not the zero padding. Each face adds its unit normal to
        // its three vertices, so adjacent faces count equally whatever their area.
        int i = 0;
        while (i < indexCounter) {
            int v1 = m_AllIndices[i++];
            int v2 = m_AllIndices[i++];
            int v3 = m_AllIndices[i++];

            Vector3f n1 = normal(m_Mesh, v1, v2, v3);
            m_Normals[v1].add(n1);
            m_Normals[v2].add(n1);
            m_Normals[v3].add(n1);
        }
        for(int v = 0; v < m_Mesh.length; v++) {
            m_Normals[v].normalize();
        }
        
        // u = col/width and v = row/height, so values run from 0 to (n-1)/n: width 4 gives columns
        // 0, 0.25, 0.5 and 0.75.
        m_Texture = new TexCoord2f[m_Mesh.length];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                m_Texture[row * width + col] = new TexCoord2f((float)col / (float)width, (float)row / (float)height);
            }
        }
    }

    public Point3f[] getMesh() {
        return m_Mesh;
    }

    public Vector3f[] getNormals() {
        return m_Normals;
    }

    public TexCoord2f[] getTextureCoordinates() {
        return m_Texture;
    }

    public int[] getAllIndices() {
        return m_AllIndices;
    }
    /**
     * Falls back to the coordinate indices when no normal indices were set, as after the grid
     * constructor.
     */
    public int[] getAllNormalIndices() {
        if(m_AllNormalIndices == null)
            return m_AllIndices;
        return m_AllNormalIndices;
    }
    public int[] getIndices() {
        return m_Indices;
    }
    public int[] getNormalIndices() {
        if(m_NormalIndices == null)
            return m_Indices;
        return m_NormalIndices;
    }
       
    /**
     * Appends the triangle (v1, v2, v3) at position i if all its vertices exist.
     * @return the next free position in indices
     */
    private static int addIndex(int i, int []indices, Point3f[] mesh, int v1, int v2, int v3) {

        if((mesh[v1] == null) || (mesh[v2] == null) || (mesh[v3] == null))
            return i;
        
        indices[i++] = v1;
        indices[i++] = v2;
        indices[i++] = v3;
        return i;
    }

    /**
     * Unit normal of (p2 - p1) × (p3 - p1); reversing the vertex order flips it.
     */
    private static Vector3f normal(Point3f p1, Point3f p2, Point3f p3) {
        Vector3f u = new Vector3f(p2);
        Vector3f v = new Vector3f(p3);
        Vector3f p = new Vector3f(p1);

        u.sub(p);
        v.sub(p);

        Vector3f n = new Vector3f();
        n.cross(u, v);
        n.normalize();

        return n;
        
    }
    private static Vector3f normal(Point3f[] mesh, int v1, int v2, int v3) {
        return normal(mesh[v1], mesh[v2], mesh[v3]);
    }
    
    /**
     * True marks each full-grid triangle that is absent from indices, with two slots per cell. The
     * triangle's slot is told from its vertices. A first triangle starts below its last index
     * (1,0,4 at width 4) and a second starts above it (5,1,4). Both decode to cell (0,0), slots 0
     * and 1.
     */
    public static boolean[] getStorableDisabledTriangles(int width, int height, int[] indices) {

        boolean[] disabledTriangles = new boolean[2 * (height - 1) * (width - 1)];
        Arrays.fill(disabledTriangles, true);

        int row = 0;
        int col = 0;
        for(int i = 0; i < indices.length; i += 3) {            
            if(indices[i] < indices[i + 2]) {
                row = indices[i] / width;
                col = indices[i] % width - 1;
                if(2 * (row * (width - 1) + col) > -1 && 2 * (row * (width - 1) + col) < disabledTriangles.length - 1)
                     disabledTriangles[2 * (row * (width - 1) + col)] = false;                
            }
            else {                
                row = indices[i] / width - 1;
                col = indices[i] % width - 1;
                // A padding triple 0,0,0 decodes to row -1, col -1 and a negative slot, which the
                // range check skips.
                if(2 * (row * (width - 1) + col) + 1 > -1 && 2 * (row * (width - 1) + col) + 1 < disabledTriangles.length)
                    disabledTriangles[2 * (row * (width - 1) + col) + 1] = false;
            }
        }
        return disabledTriangles;
    }
    
    /**
     * Reverses getStorableDisabledTriangles by counting only triangles whose three points are
     * non-null, as the grid constructor does. The flags therefore move to that compacted order,
     * and trailing slots stay false.
     */
    public static boolean[] getDisabledTrianglesFromStoredTriangles(int width, int height, Point3f[] mesh, boolean[] storedDisabledTriangles) {

        boolean[] disabledTriangles = new boolean[2 * (height - 1) * (width - 1)];
        Arrays.fill(disabledTriangles, false);

        int indexCounter = 0;
        for (int i = 0; i < height - 1; i++) {
            for (int j = 0; j < width - 1; j++) {
               
                if((mesh[i * width + (j + 1)] != null) && (mesh[i * width + j] != null) && (mesh[(i + 1) * width + j] != null)) {                    
                    if(storedDisabledTriangles[2 * (i * (width - 1) + j)])
                        disabledTriangles[indexCounter] = true;                    
                    indexCounter++;
                }
                                
                if((mesh[(i + 1) * width + (j + 1)] != null) && (mesh[i * width + (j + 1)] != null) && (mesh[(i + 1) * width + j] != null)) { 
                    if(storedDisabledTriangles[2 * (i * (width - 1) + j) + 1])
                        disabledTriangles[indexCounter] = true;                   
                    indexCounter++;    
                }
            }
        }
        return disabledTriangles;
    }

    public float[] getColors() {
        return m_Colors;
    }
      
}
