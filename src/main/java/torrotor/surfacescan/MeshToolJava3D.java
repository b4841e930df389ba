/*
 * Turns a row-major grid of r×c 3D points into a Java 3D triangle mesh and wraps it in a shaded
 * Shape3D. createMesh splits each grid cell into two triangles through addIndex, skipping any
 * triangle that touches a null node. It then sums unit face normals per vertex, normalizes them,
 * and can add grid-based texture coordinates. createShape builds an indexed geometry from that
 * GeometryInfo and attaches an appearance from createAppearance plus polygon, optional texture and
 * Gouraud shading attributes.
 */
package torrotor.surfacescan;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.image.TextureLoader;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture;
import javax.media.j3d.TextureAttributes;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3f;

import ralradex.tools.RxLogWriter;

public class MeshToolJava3D {
    
    /**
     * nodes3d must hold at least r*c points, with the point for row i and column j at index i*c+j.
     */
    public static GeometryInfo createMesh(Point3d[] nodes3d, int r, int c, boolean texture) {
        // Every null input maps to this one shared instance, and addIndex tests for it by
        // reference. A real point at the origin is a separate object and is still meshed.
        Point3f nullPoint = new Point3f();
        Point3f[] nodes = new Point3f[nodes3d.length];
        for(int i = 0; i < nodes.length; i++) {
            if (nodes3d[i] == null) 
            	nodes[i] = nullPoint;
            else    
            	nodes[i] = new Point3f(nodes3d[i]);
        }
        // generate triangles of the grid
        GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY); 
        // This is the upper bound of two triangles of three indices per cell, for example r=3, c=4
        // gives 6 cells and 36 slots. If r or c is 1, the array is empty and no triangles are
        // made.
        int indices[] = new int[6*(r-1)*(c-1)];
        int ic = 0;
        for(int i =0; i < r-1; i++) {
            for (int j = 0; j < c-1; j++) {
                // Each cell (i, j) yields the triangle top-left, bottom-left, top-right and the
                // triangle bottom-right, top-right, bottom-left. For c=4 and cell (0, 0) these are
                // 0, 4, 1 and 5, 1, 4.
                ic = addIndex(nullPoint, ic, indices, nodes, i*c+j, (i+1)*c+j, i*c+(j+1));
                ic = addIndex(nullPoint, ic, indices, nodes, (i+1)*c+(j+1), i*c+(j+1), (i+1)*c+j);
            }
        }
        int tc = ic / 3;
        // trim indices to the triangles actually added
        int[] trimmed = new int[ic];
        System.arraycopy(indices, 0, trimmed, 0, ic);
        indices = trimmed;
        // Normals start at zero so each vertex can sum the face normals of the kept triangles
        // around it.
        Vector3f[] normals = new Vector3f[nodes.length];
        for(int i = 0; i < nodes.length; i++) 
            normals[i] = new Vector3f();
        // normals in vertices
        for(int i  = 0; i < ic; ) {
            int i1 = indices[i++];
            int i2 = indices[i++];
            int i3 = indices[i++];  
            // Each face normal has unit length, so every adjacent triangle counts equally whatever
            // its area.
            Vector3f n1 = normal(nodes, i1, i2, i3);
            normals[i1].add(n1);
            normals[i2].add(n1);
            normals[i3].add(n1);
        }
        // normalize
        for(int i = 0; i < nodes.length; i++) {
            normals[i].normalize();
        }
        // One index array serves coordinates, normals and texture coordinates, because each node
        // has exactly one of each.
        gi.setCoordinates(nodes);
        gi.setCoordinateIndices(indices);
        gi.setNormals(normals);
        gi.setNormalIndices(indices);
        if (texture) {
            // texturing
            TexCoord2f texcoords[] = new TexCoord2f[nodes.length];
            for(int row = 0; row < r; row++) {
                for (int j = 0; j < c; j++) {
                	// Texture coordinate u is j/c and v is row/r, for example column 2 of c=4 and
                	// row 1 of r=2 give (0.5, 0.5).
                	texcoords[row * c + j] = new TexCoord2f((float) j/c, (float) row/r);
                }
            }
            // Declares one texture coordinate set with two components per coordinate.
            gi.setTextureCoordinateParams(1, 2);
            gi.setTextureCoordinates(0, texcoords);
            gi.setTextureCoordinateIndices(0, indices);
        }
        return gi;
    }
    
    /**
     * If building the geometry array throws, the error is logged, the appearance is still built,
     * and null is returned.
     */
    public static Shape3D createShape(boolean fill, Color c, BufferedImage textureImage, GeometryInfo gi) {
        Shape3D node = null;
        try {
            node = new Shape3D(gi.getIndexedGeometryArray());
        }
        catch (Exception e) {
        	RxLogWriter.LOG.error(e);
        }
    	// flat=false puts the colour into the diffuse term and leaves the emissive term black.
    	Appearance apperance = createAppearance(c, false);
    	// At first: define polygon attributes that are used for both display modes: surface and wire frame
        PolygonAttributes polygonAtt = new PolygonAttributes();
        polygonAtt.setCullFace(PolygonAttributes.CULL_NONE);
        // No faces are culled, and back faces get flipped normals so both sides of the surface are
        // lit.
        polygonAtt.setBackFaceNormalFlip(true);
        // fill selects a shaded surface; otherwise the mesh is drawn as a wireframe.
        polygonAtt.setPolygonMode(fill ? PolygonAttributes.POLYGON_FILL : PolygonAttributes.POLYGON_LINE);
        apperance.setPolygonAttributes(polygonAtt);
        // Check if we have texture image and if yes, add it. If not - we do surface coloring (not texture)
        if (textureImage != null) {
        	// We use Java3D TextureLoader to construct Texture object from BufferedImage
	        TextureLoader loader = new TextureLoader(textureImage, 5, null); 
	        // Only the T boundary is clamped; the S boundary keeps the texture's default.
	        Texture texture = loader.getTexture(); 
	        // Set clamping on texture object (WRAP or CLAMP)
	        texture.setBoundaryModeT(Texture.CLAMP);
	        // Add texture object to appearance node
	        apperance.setTexture(texture); 
	        // Define attributes for texture (MODULATE, DECAL, BLEND, REPLACE)
	        TextureAttributes ta = new TextureAttributes(); 
	        ta.setTextureMode(5);
	        // Add texture attributes to appearance node
	        apperance.setTextureAttributes(ta); 
        }
        // This replaces the ColoringAttributes that createAppearance set on the appearance.
        ColoringAttributes coloringAtt = new ColoringAttributes();
        coloringAtt.setShadeModel(ColoringAttributes.SHADE_GOURAUD);
        apperance.setColoringAttributes(coloringAtt);
        if (node != null)
        	node.setAppearance(apperance);
        
        return node;
    }

    /**
     * Converts the 0–255 AWT channels to 0–1 floats, for example (255, 128, 0) gives about (1.0,
     * 0.502, 0.0). flat swaps the colour between the diffuse and emissive material terms, and
     * ambient always gets the colour.
     */
    private static Appearance createAppearance(Color c, boolean flat) {
        Appearance ap = new Appearance();
        Color3f cf = new Color3f((float) c.getRed() / 255, (float) c.getGreen() / 255, (float) c.getBlue() / 255);
        Color3f bf = new Color3f(0.f, 0.f, 0.f);
        Color3f ac = cf;
        Color3f dc = flat ? bf : cf;
        Color3f ec = flat ? cf : bf;
        Color3f sc = new Color3f(0.1f, 0.1f, 0.1f); // specular color
        ColoringAttributes colorAtt = new ColoringAttributes(cf, ColoringAttributes.NICEST);
        // Allows the colour to be rewritten after the shape is live.
        colorAtt.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
        ap.setColoringAttributes(colorAtt);
        // Java 3D takes the arguments in the order ambient, emissive, diffuse, specular,
        // shininess; 128 is the top of the shininess range.
        Material m = new Material(ac, ec, dc, sc, 128.0f);
        ap.setMaterial(m);
        return ap;
    }
    
    /**
     * Adds the indices of one triangle if none of its vertices is the null point.
     */
    static int addIndex(Point3f nullPoint, int i, int[] indices, Point3f[] nodes, int k0, int k1, int k2) {
        // The test is by reference against the shared sentinel, not by coordinates.
        if (nodes[k0] != nullPoint && nodes[k1] != nullPoint && nodes[k2] != nullPoint) {
            indices[i++] = k0;
            indices[i++] = k1;
            indices[i++] = k2;   
        }
        return i;
    }
    
    /**
     * Returns the unit vector (p1−p0)×(p2−p0); swapping p1 and p2 reverses its direction.
     */
    static Vector3f normal(Point3f p0, Point3f p1, Point3f p2) {
        Vector3f v1 = new Vector3f(p1);
        Vector3f v2 = new Vector3f(p2);
        Vector3f v0 = new Vector3f(p0);
        v1.sub(v0);
        v2.sub(v0);
        Vector3f n = new Vector3f();
        n.cross(v1, v2);
        n.normalize();
        return n;
    }
    
    /**
     * Looks up the three corners by index and delegates to the point overload.
     */
    public static Vector3f normal(Point3f[] nodes, int k0, int k1, int k2) {
        return normal(nodes[k0], nodes[k1], nodes[k2]);
    }
    
}
